/*
 * Calls DatabaseHelper.getInstance off the main thread, then createDatabase on the main thread,
 * and finally the caller's onComplete.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Sets up the question database at start: opens it in the background, then creates or upgrades
 * it on the main thread, where the upgrade can show its progress dialog, and reports back there.
 */
public class InitDatabaseTask extends AsyncTask<InitDatabaseTask.InitCallback, Void, InitDatabaseTask.InitCallback> {

	public interface InitCallback {
		void onComplete();

		Context getContext();
	}

	@Override
	protected InitCallback doInBackground(InitCallback... callbacks) {
		// Only the first callback is used; its context serves both here and in onPostExecute.
		DatabaseHelper.getInstance(callbacks[0].getContext());
		return callbacks[0];
	}

	@Override
	protected void onPostExecute(InitCallback callback) {
		DatabaseHelper.getInstance(callback.getContext()).createDatabase();
		// onComplete runs after createDatabase returns, on the main thread.
		callback.onComplete();
	}
}
