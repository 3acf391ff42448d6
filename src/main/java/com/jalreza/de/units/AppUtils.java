package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.jalreza.de.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * App-wide helpers; the network, device and text helpers are in AppUtils2.
 */
public class AppUtils extends AppUtils2 {

	public AppUtils(Context context) {
		super(context);
	}

	/**
	 * Applies the font scale stored by the main menu ("fontScale", 0.85 to 1.0) to the activity.
	 */
	public static void resetFontScale(Activity activity) {
		float fontScale = activity.getSharedPreferences("userDetails", Context.MODE_PRIVATE).getFloat("fontScale", 1.0f);
		Configuration configuration = activity.getResources().getConfiguration();
		configuration.fontScale = fontScale;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		activity.getResources().updateConfiguration(configuration, metrics);
	}

	/**
	 * @return true the first time it is asked after installation, false afterwards
	 */
	public static boolean isFirstRun(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		boolean firstRun = preferences.getBoolean("firstRun", true);
		preferences.edit().putBoolean("firstRun", false).apply();
		return firstRun;
	}

	/**
	 * @return the longer side of the screen in pixels
	 */
	public static int getScreenMaxDimension(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * @param classNumber number of a class as the database numbers them (ZCLASS.ZNUMBER)
	 * @return the class's name, e.g. "B" for 3
	 */
	public static String findClassName(Context context, Integer classNumber) {
		return context.getResources().getStringArray(R.array.classItemsDic)[classNumber - 1];
	}

	/**
	 * @return the extension of a file name with its dot, e.g. ".jpg", or "" without one
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * Copies a file, creating the target's folder when needed.
	 */
	public static void copyFile(File source, File target) throws IOException {
		File folder = target.getParentFile();
		if (folder != null && !folder.exists() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Sends a form to the server and returns its reply.
	 *
	 * @param post true to send the query as a POST body, false to append it to the URL
	 * @throws IOException when the server can't be reached or answers with an error status
	 */
	public static String postRequest(String url, String query, boolean post) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					reply.write(buffer, 0, read);
				}
				return reply.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Opens the system's settings page of this app, where permissions can be granted.
	 */
	public static void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * Closes the app: every activity of its task.
	 */
	public static void finishAppTask(Activity activity) {
		activity.finishAndRemoveTask();
	}

	/**
	 * Ad requests need no test devices here: the ad network is not reached from this build.
	 */
	public static void setTestDevices() {
	}
}
