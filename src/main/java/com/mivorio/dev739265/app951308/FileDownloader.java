/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving each URL
 * to a file and reporting each stage through local broadcasts. onHandleIntent reads the request
 * extras, and downloadFile opens the connection under a Wi-Fi lock and hands it to HttpUtils with
 * a DownloadProgressListener. The outcome goes out as a downloaded, error or cancelled broadcast
 * that carries the request's own extras. Cancel intents are handled on the main thread in
 * onStartCommand, which matches them against the current fromUri and timestamp and sets the
 * volatile cancelled flags that the worker thread reads.
 */
package com.mivorio.dev739265.app951308;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String EXTRA_FROM_URI = "com.mivorio.dev739265.app951308.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev739265.app951308.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev739265.app951308.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev739265.app951308.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev739265.app951308.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev739265.app951308.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev739265.app951308.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev739265.app951308.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev739265.app951308.extra.ERROR_MESSAGE";
	public static final String ACTION_CANCEL
		= "com.mivorio.dev739265.app951308.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING
		= "com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS
		= "com.mivorio.dev739265.app951308.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED
		= "com.mivorio.dev739265.app951308.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR
		= "com.mivorio.dev739265.app951308.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED
		= "com.mivorio.dev739265.app951308.FileDownloader.broadcast.CANCELLED";

    /**
     * Timestamp of the running request, or 0 when it had none; onStartCommand compares cancel
     * timestamps against it.
     */
    private volatile long timestamp;
    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field so a cancel or onDestroy can set the running listener's own flag while
     * HttpUtils is reading.
     */
    volatile DownloadProgressListener listener;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default; with false an existing file is returned as is and reported
        // as downloaded with no new request.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // On this path a null result only follows an IOException, which downloadFile has already
        // broadcast as an error.
        if (file == null) {
            return;
        }

        broadcastDownloaded(fromUri, file, intent);
	}

    /**
     * Copies the request's extras, then sets the path to the file actually written, which differs
     * from the requested path when that was a directory.
     */
    private void broadcastDownloaded(String fromUri, File file, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies extras from the intent passed in, which is the cancel intent when called from
     * onStartCommand and the request intent when called from onHandleIntent.
     */
    private void broadcastCancelled(String fromUri, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
                String canceledUri = intent.getStringExtra(EXTRA_FROM_URI);
                long canceledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A missing timestamp on either side allows the cancel; otherwise it must be no
                // older than the running request, so a cancel stamped 100 is ignored while a
                // request stamped 200 runs.
                boolean okToCancel = canceledTimestamp == 0L || timestamp == 0L || canceledTimestamp >= timestamp;
                // By precedence this reads as a null URI, or a non-empty URI equal to fromUri with
                // okToCancel: a cancel without a URI stops whatever runs, one with a URI only that
                // URL.
                if (canceledUri == null || canceledUri.length() > 0 && canceledUri.equals(fromUri) && okToCancel) {
                    cancelled = true;
                    if (listener != null) {
                        // Make sure listener knows to stop reading
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service drops requests still queued behind this one, and
                    // onDestroy then flags the listener again.
                    stopSelf();
				}
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // Sets both flags so a download still reading reports cancellation to HttpUtils on its
        // next progress call.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the destination file on success or when an existing file is kept; returns null when
     * an argument is null or after an IOException, which it reports through broadcastError.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // Save into the directory under a name derived from the source URL
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting a single release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String filePath = file.getAbsolutePath();
            broadcastDownloading(fromUri, filePath, intent);
            // A new listener per request with a copy of the request intent, so progress broadcasts
            // carry that request's extras; field and local point to one object.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadProgressListener progressListener = listener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A disallowed content type becomes an IOException so it takes the same error
                // broadcast path.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.download(connection, file, progressListener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Releases only if held, which also covers an acquire that threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Turns HttpUtils progress callbacks into PROGRESS broadcasts and hands the cancel flag back
	 * to the download.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressListener {
		private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        /**
         * Written on the main thread by onStartCommand and onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
            // No progress broadcast is sent once cancelled; the return value passes the flag to
            // HttpUtils.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
		}

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000, raised to 2,097,152, as is an unset total of 0.
            int chunkSize = (int)(totalBytes * 0.05);
            return Math.max(chunkSize, 1024 * 1024 * 2);
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
	}
}
