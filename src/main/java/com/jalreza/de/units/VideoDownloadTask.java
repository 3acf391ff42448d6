/*
 * Downloads one video in the background and reports success to a DownloadListener when done.
 * onPreExecute raises the running flag, doInBackground requires an active Wi-Fi connection before
 * calling downloadVideo, which streams the response into a temporary file and copies it to its
 * final place only if running is still set. cancel() clears the flag so the copy loop stops at its
 * next chunk; onPostExecute clears it too and passes the result to the listener.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Async download task to download the videos in the background
 *
 */
public class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> {
	private WeakReference<Context> contextRef;
	private volatile boolean running;
	private DownloadListener listener;
	private String baseDir;

	public VideoDownloadTask(Context context, String baseDir, DownloadListener listener) {
		this.baseDir = baseDir;
		contextRef = new WeakReference<Context>(context);
		this.listener = listener;
	}

	private File videoFile(Context context, String filename) {
		// The final path is baseDir/video/<saved quality>/<hashed name>; "intro.mp4" becomes the
		// md5 of "intro" plus ".mp4", and replace strips every ".mp4" occurrence, not just the
		// last.
		return new File(baseDir + "/video/" + VideoManager2.getSavedQuality(context) + "/" + fileNameFor(filename));
	}

	private File tempFile() {
		return new File(baseDir + "/videotmp.mp4");
	}

	private String fileNameFor(String filename) {
		return AppUtils.md5(filename.replace(".mp4", "")) + ".mp4";
	}

	public void cancel() {
		running = false;
	}

    @Override
    protected Boolean doInBackground(String... files) {

		Context context = contextRef.get();
		// Only files[0] is downloaded; short-circuiting means no connection is opened unless both
		// network checks pass.
		return AppUtils.hasActiveNetwork(context) && AppUtils.isWifiConnected(context) && downloadVideo(files[0]);
    }

	public boolean downloadVideo(String filename) {
		Context context = contextRef.get();
		Log.d("DownloadVideoTask", "Starting video download: " + filename);
		boolean success = false;
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(VideoManager2.getVideoUrl(context, filename));
			connection = (HttpURLConnection) url.openConnection();

			connection.connect();

			input = connection.getInputStream();

			try {
				tempFile().delete();
			} catch (Exception e) {
			}
			// The old temp file is deleted first and a failed delete is ignored; opening the
			// stream overwrites the file anyway.
			output = new FileOutputStream(tempFile());

			byte data[] = new byte[4096];
			int count;
			try {
				while ((count = input.read(data)) != -1) {
					// running is set only in onPreExecute, so calling downloadVideo outside an
					// executed task stops before writing anything.
					if (!running) {
						break;
					}
					output.write(data, 0, count);
					Log.e("DownloadVideoTask", "downloading video " + filename + " in background");
				}
			} catch (Exception e) {
				Log.e("DownloadVideoTask", "ERROR WHILE DOWNLOADING VIDEO");
				e.printStackTrace();
				// A read error clears running, which skips the copy below and reports the task as
				// no longer running.
				running = false;
			}
			if (running) {
				synchronized (this) {
					try {
						AppUtils.copyFile(tempFile(), videoFile(context, filename));
						// success turns true only after the copy completes; a cancelled or failed
						// download leaves the temp file and returns false.
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		Log.d("DownloadVideoTask", "Video download completed");
		return success;
	}

	public boolean isRunning() {
		return running;
	}

    @Override
    protected void onPostExecute(Boolean result) {
        running = false;
        listener.onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

	public interface DownloadListener {
		void onResult(boolean statusOk);
	}
}
