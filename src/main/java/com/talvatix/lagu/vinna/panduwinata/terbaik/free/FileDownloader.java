/*
 * Downloads one URL per queued intent to a file on a background worker and reports each stage
 * through broadcasts. onStartCommand runs first on the main thread, so a CANCEL intent sets the
 * shared volatile flags at once instead of waiting behind a running download. Every other intent
 * reaches onHandleIntent, which reads its extras and calls downloadFile. downloadFile holds a
 * wi-fi lock, sends DOWNLOADING, opens the connection through HttpHelper and saves the body while
 * a DownloadListener sends PROGRESS. onHandleIntent then sends CANCELLED or DOWNLOADED, or nothing
 * more when downloadFile already sent ERROR.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written by onStartCommand and onDestroy on the main thread and read by the worker after
	 * downloadFile returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download in progress; the cancel filter in onStartCommand is matched against it.
	 */
	private volatile String url;
	/**
	 * Replaced for each download and kept in a field so a cancel on the main thread can flag the
	 * listener the worker is using.
	 */
	volatile DownloadListener listener;

	public static final String ACTION_CANCEL =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.action.CANCEL";

	public static final String ACTION_DOWNLOADING =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADING";

	public static final String ACTION_DOWNLOADED =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.DOWNLOADED";

	public static final String ACTION_ERROR =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.ERROR";

	public static final String ACTION_CANCELLED =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_PROGRESS =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY =
			"com.talvatix.lagu.vinna.panduwinata.terbaik.free.extra.AUTOPLAY";

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");

	}

	/**
	 * Links HttpHelper's save loop to the broadcasts: it sums the sizes the helper reports through
	 * addBytes and hands its own cancelled flag back from each reportProgress call.
	 */
	private final class DownloadListener implements HttpHelper.ProgressListener {
		private long totalBytes;
		private String url;
		volatile boolean cancelled;

		DownloadListener(String url) { this.url = url; }

		@Override
		public final boolean reportProgress(long progressBytes) {
			// No PROGRESS broadcast is sent once cancelled; the returned flag is what HttpHelper
			// receives.
			if (!cancelled) {
				broadcastProgress(url, progressBytes, totalBytes);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) { totalBytes += bytes; }
	}

	/**
	 * Like the other broadcasts, this carries CATEGORY_DEFAULT and the source URI, so receivers
	 * filtering on that category can tell downloads apart.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite) {

		// Returns null with no broadcast; onHandleIntent already rejects this case with an ERROR
		// broadcast before calling here.
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destination = new File(toPath);

		// A directory target gets a name guessed from the URL, e.g. toPath /sdcard/Music and a URL
		// ending in /song.mp3 give /sdcard/Music/song.mp3. The IllegalArgumentException below is
		// not an IOException, so it leaves onHandleIntent instead of becoming an ERROR broadcast.
		if (destination.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			destination = new File(destination, filename);
		}

		// Don't re-download the file if it already exists.
		if (!overwrite && destination.exists()) {
			// The existing file is then reported as DOWNLOADED by onHandleIntent, with no
			// DOWNLOADING or PROGRESS broadcast.
			return destination;
		}

		WifiManager.WifiLock wifiLock = null;
		try {
			// Make sure wi-fi doesn't go to sleep while we are downloading big files.
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it; if acquire is
				// unsupported the download goes on without a lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}

			// Broadcast that the download is starting.
			broadcastDownloading(fromUri, destination.getAbsolutePath());

			// Each download gets a fresh listener whose byte total starts at zero.
			listener = new DownloadListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null
						&& HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so the catch below turns it into an
					// ERROR broadcast and a null result.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.saveToFile(connection, destination, listener);
			}

		} catch (IOException e) {
			// An I/O failure ends with an ERROR broadcast carrying the exception message and a
			// null result, so onHandleIntent sends no DOWNLOADED; finally still releases the lock.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return destination;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Runs after stopSelf from a cancel; setting both flags again lets a save loop still running
	 * see the cancel through reportProgress.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL is handled in onStartCommand; the intent still reaches this queue, which ignores it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Runs on the worker thread, one intent at a time; url goes into the field so a later
		// cancel filter can match it.
		url = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so without the extra an existing file is fetched again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (url == null || toPath == null) {
			broadcastError(url, getString(R.string.error_invalid_parameters));
			return;
		}

		File result = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Checked before the result, so a cancel that arrives after saving finished still yields
		// CANCELLED rather than DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(url);
			return;
		}
		if (result != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FROM_URI, url);
			broadcastIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
			broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// If FROM_URI is passed in, only cancel the service if this is the
				// current URI. Otherwise, accept blindly.
				String filter = intent.getStringExtra(EXTRA_FROM_URI);
				if (filter == null || (filter.length() > 0 && filter.equals(url))) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(url);
					stopSelf();
				}
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}
}
