/*
 * Decides which video files play and drives the HD download. The chosen quality and the flags
 * downloadInProgress and downloadFinished live in the "video_manager" preferences, while a static
 * stop flag is shared with the download code. startDownload marks HD as chosen, collects the
 * missing HD videos and starts DownloadVideoService with a ResultReceiver. The receiver turns the
 * service's reports into notification progress and, at the end, into the flags and the listener
 * call. HD files are looked up by the MD5 of the server video name.
 */
package com.jalreza.de.units;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jalreza.de.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The video quality (WVGA, packaged in the expansion file, or HD, downloaded) and the HD download:
 * DownloadVideoService fetches the videos one by one and reports here, and the progress shows as a
 * notification. State lives in the preferences "video_manager".
 */
public class VideoManager2 {

	/** Told when a download run ends. */
	public interface DownloadListener {
		void onDownloadFinished(boolean success);
	}

	private static final String PREFS = "video_manager";
	/**
	 * Static and volatile, so a stop from any instance or thread is seen at once by whoever reads
	 * isStopRequested.
	 */
	private static volatile boolean stopRequested;

	private final Context context;
	private final DownloadListener listener;

	public VideoManager2(Context context, DownloadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @return "HD" or "WVGA"
	 */
	public static String getSavedQuality(Context context) {
		// Nothing saved means WVGA.
		return prefs(context).getString("quality", "WVGA");
	}

	public static void setQualityWvga(Context context) {
		prefs(context).edit().putString("quality", "WVGA").apply();
	}

	public static String getVideoUrl(Context context, String fileName) {
		return "https://videos.example/videos/Android/" + getSavedQuality(context) + "/" + fileName;
	}

	public static boolean isStopRequested() {
		return stopRequested;
	}

	public static void stopDownloadingVideos(Context context) {
		stopRequested = true;
		// Clears only the in-progress flag; downloadFinished keeps its value.
		prefs(context).edit().putBoolean("downloadInProgress", false).apply();
	}

	public static void resetDownloadState(Context context) {
		stopRequested = false;
		prefs(context).edit().putBoolean("downloadInProgress", false).putBoolean("downloadFinished", false).apply();
	}

	public static boolean isDownloadInProgress(Context context) {
		return prefs(context).getBoolean("downloadInProgress", false);
	}

	@SuppressWarnings("deprecation")
	public static boolean isDownloadServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares class names, so only DownloadVideoService counts, whatever else is running.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadVideoService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the database changed its questions and so the downloaded videos may be old
	 */
	public static boolean isHqUpdateAvailable(Context context) {
		return prefs(context).getBoolean("db_updated", false);
	}

	private static File hdFile(Context context, String catalog) {
		// The folder is video/HD below the app's external files folder, and the file name is the
		// MD5 of the server name plus .mp4. So "2.7.06-227" is looked up by the MD5 of
		// "2_7_06_227".
		return new File(context.getExternalFilesDir(null) + "/video/HD/" + AppUtils.md5(videoName(catalog)) + ".mp4");
	}

	/** The name a video is stored under on the server, e.g. "2_7_06_227" for catalog "2.7.06-227". */
	private static String videoName(String catalog) {
		return catalog.replace('.', '_').replace('-', '_');
	}

	/**
	 * @return the video questions whose HD video is not on the device
	 */
	private static ArrayList<String> missingHdVideos(Context context) {
		ArrayList<String> missing = new ArrayList<>();
		for (String catalog : DatabaseHelper.getInstance(context).getVideoCatalogs()) {
			if (!hdFile(context, catalog).exists()) {
				missing.add(catalog);
			}
		}
		return missing;
	}

	public static boolean isHqDownloaded(Context context) {
		// Also true when the database lists no video questions at all.
		return missingHdVideos(context).isEmpty();
	}

	public static boolean hasHdVideos(Context context) {
		File[] videos = new File(context.getExternalFilesDir(null) + "/video/HD").listFiles();
		// Any file at all in the HD folder makes this true; a missing folder gives false.
		return videos != null && videos.length > 0;
	}

	/**
	 * @return true when HD is chosen and this question's HD video is not on the device
	 */
	public static boolean needsDownload(Context context, String catalog) {
		return getSavedQuality(context).equals("HD") && !hdFile(context, catalog).exists();
	}

	/**
	 * Checks every video question for its HD video, with the check's progress in the notifier,
	 * and hands the notifier the videos that are missing.
	 */
	public static void syncHdVideos(Context context, ProgressNotifier<ArrayList<String>> notifier) {
		ArrayList<String> catalogs = DatabaseHelper.getInstance(context).getVideoCatalogs();
		ArrayList<String> missing = new ArrayList<>();
		notifier.start(catalogs.size());
		for (int i = 0; i < catalogs.size(); i++) {
			if (!hdFile(context, catalogs.get(i)).exists()) {
				missing.add(catalogs.get(i));
			}
			// Progress goes from 1 to the total: with 200 video questions, the last update is 200.
			notifier.setProgress(i + 1);
		}
		// The notification is removed before the result is handed on.
		notifier.cancel();
		notifier.onResult(missing);
	}

	/**
	 * Offers the HD videos to a full-version user who still plays the packaged ones, once after an
	 * update.
	 */
	public static void checkVideoUpgradePrompt(Context context, LicenceManager licenceManager) {
		// Reads the same "userDetails" file that LicenceManager's store writes.
		SharedPreferences userDetails = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		if (licenceManager.isFullVersion() && getSavedQuality(context).equals("WVGA")
				&& userDetails.getBoolean("showVideoDownloadPrompt", false)) {
			// The flag is cleared before the dialog, so the offer shows once each time the flag is
			// set.
			userDetails.edit().putBoolean("showVideoDownloadPrompt", false).apply();
			new LicenceDialogs(context).checkHqVideoNotice(false);
		}
	}

	public boolean isDownloadFinished() {
		return prefs(context).getBoolean("downloadFinished", false);
	}

	/**
	 * A download was interrupted: asks whether to go on with it.
	 */
	public void promptDownload() {
		new DownloadPrompt(context).promptForDownload(context.getString(R.string.cMEDIA_HQ_DOWNLOAD_PROMPT));
	}

	public void showMessageDialog(int titleRes, int positiveRes, int negativeRes) {
		new AlertDialog.Builder(context)
				.setMessage(titleRes)
				.setPositiveButton(positiveRes, (dialog, which) -> startDownload())
				.setNegativeButton(negativeRes, (dialog, which) -> {
					// No keeps WVGA and stops any running download.
					stopDownloadingVideos(context);
					setQualityWvga(context);
				})
				.show();
	}

	/**
	 * Chooses HD and downloads every HD video that is not on the device yet.
	 */
	public void startDownload() {
		// Quality and flags are saved before the service starts, so needsDownload and
		// isDownloadInProgress already reflect this run.
		prefs(context).edit().putString("quality", "HD").putBoolean("downloadInProgress", true)
				.putBoolean("downloadFinished", false).apply();
		// Cleared here so that a stop from an earlier run does not mark this one as failed.
		stopRequested = false;
		ArrayList<String> names = new ArrayList<>();
		for (String catalog : missingHdVideos(context)) {
			// The service gets server names, not catalog numbers.
			names.add(videoName(catalog));
		}
		final int total = names.size();
		final ProgressNotifier<Boolean> notifier = new ProgressNotifier<Boolean>(context,
				context.getString(R.string.cMEDIA_HQ_DOWNLOAD_NOTIFICATION)) {
			@Override
			public void onResult(Boolean success) {
				prefs(context).edit().putBoolean("downloadInProgress", false).putBoolean("downloadFinished", success).apply();
				if (listener != null) {
					listener.onDownloadFinished(success);
				}
			}
		};
		notifier.start(total);
		// The handler on the main looper makes every report, and so the notifier and the listener,
		// run on the main thread.
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				int progress = resultData.getInt("progress", 0);
				// Code 8344 with a progress of 0 or more moves the notification. Code 8344 with a
				// negative progress ends the run as a success unless a stop was requested. Any
				// other code ends it as a failure. A bundle without progress counts as 0.
				if (resultCode == 8344 && progress >= 0) {
					notifier.setProgress(progress);
				} else {
					notifier.cancel();
					notifier.onResult(resultCode == 8344 && !stopRequested);
				}
			}
		};
		Intent intent = new Intent(context, DownloadVideoService.class);
		intent.putStringArrayListExtra("list", names);
		intent.putExtra("quality", "HD");
		intent.putExtra("receiver", receiver);
		// With nothing missing, the service still starts, with an empty list.
		context.startService(intent);
	}
}
