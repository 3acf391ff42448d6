/*
 * Writes each user event to the Android log at info level, with the tag "AnalyticsLogger", as one
 * "category / action / label" line.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.util.Log;

/**
 * Records user events (category, action, label) in the log.
 */
public final class AnalyticsLogger {
	private AnalyticsLogger() {
	}

	public static void logEvent(Context context, String category, String action, String label) {
		Log.i("AnalyticsLogger", category + " / " + action + " / " + label);
	}
}
