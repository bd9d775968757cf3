/*
 * Runs queued download requests one at a time on the IntentService worker thread, fetching a URI
 * into a file through FileTransfer.download and reporting each stage as a local broadcast.
 * onHandleIntent reads the request extras and calls downloadFile, which broadcasts DOWNLOADING
 * and, on IOException, ERROR, while an inner listener broadcasts PROGRESS; onHandleIntent then
 * sends DOWNLOADED or CANCELLED. Cancel requests are handled in onStartCommand on the main thread,
 * which sets the volatile cancelled flags that the worker and the listener read. Each broadcast
 * copies the extras of the triggering intent when one is present, so receivers can match it to
 * their request.
 */
package com.mivorio.dev706374.app743157;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener of the current download; onStartCommand and onDestroy set its cancelled flag, which
     * onProgress then returns to FileTransfer.
     */
    DownloadProgressListener progressListener;
    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * URI of the request being handled, compared in onStartCommand against the FROM_URI of a
     * cancel.
     */
    private volatile String fromUri;

    /**
     * TIMESTAMP extra of the request being handled; 0 when the extra is absent.
     */
    private volatile long timestamp;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false;
     * returns null for null arguments or after an IOException. Throws if a directory target yields
     * no file name.
     */
    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader,
                              Collection<String> unacceptableContentTypes, boolean overwrite,
                              Intent originalIntent) {
        if (sourceUri == null || destinationPath == null)
            return null;

        File destinationFile = new File(destinationPath);

        if (destinationFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(sourceUri, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, guessedFileName);
        }

        // The existing file is returned as if it had been downloaded, so onHandleIntent still
        // sends DOWNLOADED, but no DOWNLOADING or PROGRESS is sent.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // A full Wi-Fi lock keeps the radio awake for the length of the transfer.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        // acquire a Wi-Fi lock; wrap it in try...finally to ensure it always
        // gets released
        try {

            if (wifiLock != null) {
                // local lock object; no need to track references
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exWifiLock) {
                    exWifiLock.printStackTrace();
                }
            }

            String destinationPathAbsolute = destinationFile.getAbsolutePath();

            // broadcast status of download started
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", destinationPathAbsolute);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // A fresh listener per download replaces the previous one in the field, so a cancel
            // always reaches the transfer that is running now.
            progressListener = new DownloadProgressListener(sourceUri, new Intent(originalIntent));

            // Blocks this worker thread until the transfer ends; an IOException from it lands in
            // the catch below.
            FileTransfer.download(sourceUri,
                    destinationFile,
                    acceptHeader,
                    unacceptableContentTypes,
                    progressListener);

            // Also reached when a transfer ends early after a cancel; onHandleIntent checks the
            // cancelled flag first and then sends CANCELLED instead of DOWNLOADED.
            return destinationFile;

        } catch (IOException e) {

            e.printStackTrace();

            // ERROR is sent here, so onHandleIntent, seeing null, sends no DOWNLOADED for this
            // request.
            broadcastError(sourceUri, e.getMessage(), originalIntent);

            return null;

        } finally {
            // The isHeld check covers the case where acquire threw above and the lock was never
            // taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Sends CANCELLED; called from onStartCommand when a cancel matches and from onHandleIntent
     * once the cancelled download returns.
     */
    private void broadcastCancelled(String sourceUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * errorMessage may be null when the exception carries no message.
     */
    private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because onHandleIntent only runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super tears down the worker, so a running transfer sees the
        // cancel at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued too, but is no download.
        if ("com.mivorio.dev706374.app743157.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in fields so that onStartCommand, on the main thread, can match a cancel to this
        // request.
        fromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev706374.app743157.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev706374.app743157.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev706374.app743157.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // FROM_URI in this ERROR broadcast is null when the URI extra was missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Perform download
        File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If cancelled, broadcast that; otherwise broadcast status
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else {
            // Broadcast status of download ended
            if (savedFile != null) {
                // A null savedFile means downloadFile already sent ERROR or got null arguments, so
                // nothing more is sent.
                String destinationPathAbsolute = savedFile.getAbsolutePath();
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.TO_PATH", destinationPathAbsolute);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Called on the main thread for every start, so a cancel is seen at once even while the worker
     * is busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev706374.app743157.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev706374.app743157.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev706374.app743157.extra.TIMESTAMP", 0L);
                // A zero on either side skips the check; otherwise the cancel must be no older
                // than the request, e.g. cancel 100 against request 150 is ignored as meant for an
                // earlier download.
                final boolean timestampOk = !(cancelTimestamp != 0 && timestamp != 0) || cancelTimestamp >= timestamp;
                // A cancel with no FROM_URI stops whatever is running; an empty FROM_URI never
                // matches.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent returns on it at
        // once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives progress from FileTransfer and relays it as PROGRESS broadcasts, carrying its own
     * copy of the request intent.
     */
    private final class DownloadProgressListener implements FileTransfer.Listener {

        /**
         * Set from the main thread while the worker reads it in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // Five percent of the total, but at least 2 MiB: a 100 MiB file gives 5,242,880 bytes,
            // and a 10 MiB file, or an unknown total of 0, gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev706374.app743157.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.mivorio.dev706374.app743157.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Returns true once cancelled, handing the cancel back to FileTransfer.download.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used both for chunkSize and for the TOTAL_BYTES extra of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
