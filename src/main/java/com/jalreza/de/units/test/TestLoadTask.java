/*
 * Reads the licence choices and queries DatabaseHelper in doInBackground, then hands the resulting
 * list to the listener in onPostExecute on the main thread. With isRestored set, it skips both the
 * licence and the database work and still calls the listener, so the caller gets one callback
 * either way.
 */
package com.jalreza.de.units.test;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.LicenceManager;
import com.jalreza.de.units.Question;

import java.util.ArrayList;

/**
 * Loads an exam sheet for the chosen classes in the background: a random sheet, or the sheet with
 * the given number when an exam is repeated. A restored exam keeps its own questions, so nothing
 * is loaded then.
 */
public class TestLoadTask extends AsyncTask<Void, Void, ArrayList<Question>> {

	public interface LoadListener {
		void onQuestionsLoaded(ArrayList<Question> questions);
	}

	private final Context context;
	private final boolean isRestored;
	private final String testNumber;
	private final LoadListener listener;

	public TestLoadTask(Activity activity, boolean isRestored, String testNumber, LoadListener listener) {
		// Stored as a Context for LicenceManager and DatabaseHelper; the task keeps the activity
		// referenced for its whole run.
		this.context = activity;
		this.isRestored = isRestored;
		this.testNumber = testNumber;
		this.listener = listener;
	}

	@Override
	protected ArrayList<Question> doInBackground(Void... voids) {
		if (isRestored) {
			// An empty list rather than null, so the listener can iterate it without a check.
			return new ArrayList<>();
		}
		LicenceManager licenceManager = new LicenceManager(context);
		// ZTEST.ZERSTEODERERWEITERUNG: 0 for a first licence, 1 for an extension.
		int extended = licenceManager.isFirstAcquisition() ? 0 : 1;
		// Classes, the first-or-extension flag and the test set are read from LicenceManager when
		// the task runs, not when it is built; testNumber is passed through unchanged.
		return DatabaseHelper.getInstance(context).loadQuestions(licenceManager.getSelectedClasses(), extended,
				licenceManager.getTestSetName(), true, 0, testNumber);
	}

	@Override
	protected void onPostExecute(ArrayList<Question> questions) {
		// The listener is called without a null check, so it must be given.
		listener.onQuestionsLoaded(questions);
	}
}
