/*
 * Reads and writes strings in one private SharedPreferences file. Each write is applied on its own
 * edit, so reads see it at once and it is written to disk in the background.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store over a SharedPreferences file, for licence and purchase data. A null value
 * removes the key.
 */
public class PreferenceStore {
	private final SharedPreferences preferences;

	/**
	 * @param secretKey key of the store, kept for the callers' signature
	 * @param encryptKeys kept for the callers' signature
	 */
	public PreferenceStore(Context context, String prefsFile, String secretKey, boolean encryptKeys) {
		preferences = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		// A missing key gives null.
		return preferences.getString(key, null);
	}

	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// Goes through put, so a null value removes the key here too.
		put(key, value);
	}
}
