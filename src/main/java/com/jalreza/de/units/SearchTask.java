/*
 * Runs the question search off the main thread, using the current class numbers and test set name
 * from LicenceManager. It then builds the result adapter on the main thread and passes both to
 * SearchActivity.showResults.
 */
package com.jalreza.de.units;

import android.os.AsyncTask;

import com.jalreza.de.R;
import com.jalreza.de.SearchActivity;

import java.util.ArrayList;

/**
 * Searches the questions of the chosen classes and test set in the background and hands the
 * results to the search screen.
 */
public class SearchTask extends AsyncTask<String, Void, ArrayList<SingleSearchResult>> {
	private final SearchActivity activity;

	public SearchTask(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	protected ArrayList<SingleSearchResult> doInBackground(String... query) {
		LicenceManager licenceManager = new LicenceManager(activity);
		// Only the first query string is used.
		return DatabaseHelper.getInstance(activity).searchQuestions(query[0], licenceManager.getActiveClassIds(),
				licenceManager.getSetName());
	}

	@Override
	protected void onPostExecute(ArrayList<SingleSearchResult> results) {
		activity.showResults(new SearchResultAdapter(activity, R.layout.search_results_row, results), results);
	}
}
