/*
 * Collects the app's log on request and hands it to a mail app. showReportDialog asks the user,
 * sendReport writes the log file through writeLog and shares it through a FileProvider URI, and
 * the callback hears the user's choice. Files live in the cache folder "logs": deleteOldLogs trims
 * them by age, and clearLogs empties the log buffer so the next report starts fresh.
 */
package com.jalreza.de.units;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.jalreza.de.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the app's log to the developers when the user agrees: the log is written to a file in the
 * cache and shared by e-mail through LogCatFileProvider.
 */
public class LogcatReporter {
	private static final String AUTHORITY = "de.jalreza.lite.fileprovider";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

	public interface ReportCallback {
		void onConfirm();

		void onCancel();
	}

	/** Empties the system's log buffer of this app, so a report holds only what follows. */
	public void clearLogs() {
		try {
			// waitFor blocks until the logcat process ends, so the buffer is empty before this
			// method returns.
			Runtime.getRuntime().exec(new String[] {"logcat", "-c"}).waitFor();
		} catch (IOException | InterruptedException e) {
			DebugLog.logWarning("LogcatReporter", "log not cleared: " + e);
		}
	}

	/** Deletes log files older than a day. */
	public void deleteOldLogs(Context context) {
		File[] logs = logDir(context).listFiles();
		// listFiles gives null when the folder doesn't exist yet, and then the loop is skipped.
		if (logs != null) {
			for (File log : logs) {
				// A file last changed 25 hours ago is 90,000,000 ms old, which is more than
				// 86,400,000, so it is deleted.
				if (System.currentTimeMillis() - log.lastModified() > MAX_AGE_MS) {
					log.delete();
				}
			}
		}
	}

	private static File logDir(Context context) {
		return new File(context.getCacheDir(), "logs");
	}

	public void showReportDialog(String tag, Context context, ReportCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.cSEND_ERROR_REPORT)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					// sendReport only opens the app chooser, so onConfirm runs before the user has
					// sent anything.
					sendReport(tag, context);
					callback.onConfirm();
				})
				.setNegativeButton(R.string.no, (dialog, which) -> callback.onCancel())
				.show();
	}

	private void sendReport(String tag, Context context) {
		try {
			File log = writeLog(tag, context);
			Uri uri = FileProvider.getUriForFile(context, AUTHORITY, log);
			// The read-permission flag lets the chosen mail app open the content URI, which points
			// into the app's cache.
			Intent send = new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@app.example"})
					.putExtra(Intent.EXTRA_SUBJECT, "Log " + tag)
					.putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(send, context.getString(R.string.cSEND_ERROR_REPORT)));
		} catch (IOException e) {
			DebugLog.logError("LogcatReporter", "log not written: " + e);
		}
	}

	/**
	 * @return a file with the device, the app version and the log lines of this app
	 */
	File writeLog(String tag, Context context) throws IOException {
		File dir = logDir(context);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The millisecond timestamp keeps file names apart for reports with the same tag.
		File log = new File(dir, "log_" + tag + "_" + System.currentTimeMillis() + ".txt");
		try (OutputStream out = new FileOutputStream(log)) {
			out.write(("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n")
					.getBytes(StandardCharsets.UTF_8));
			try {
				// The -d option dumps the current buffer and exits, so the read loop ends at end
				// of stream. If logcat fails to start, only a note is written, and the file with
				// its device line is still returned.
				Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
				try (InputStream in = logcat.getInputStream()) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
			} catch (IOException e) {
				out.write(("log not readable: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		return log;
	}
}
