/*
 * Passes a tag and a message to android.util.Log at debug, info, warning or error level, through
 * static methods only.
 */
package com.jalreza.de.units;

import android.util.Log;

/**
 * The app's logger.
 */
public final class DebugLog {
	private DebugLog() {
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}
}
