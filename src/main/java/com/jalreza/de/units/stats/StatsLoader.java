/*
 * Builds a QuestionStats off the main thread. doInBackground asks the database for each count with
 * the same chapter, classes, set name and mode. onPostExecute then passes the filled object to the
 * listener on the main thread. The listener is optional and set separately, but it must be in
 * place before the task finishes, or the result is dropped.
 */
package com.jalreza.de.units.stats;

import android.os.AsyncTask;

import com.jalreza.de.units.DatabaseHelper;

import java.util.ArrayList;

/**
 * Counts a chapter's questions in the background and hands the counts over on the main thread.
 */
public class StatsLoader extends AsyncTask<Void, Void, QuestionStats> {

	public interface Listener {
		void onStatsLoaded(QuestionStats stats);
	}

	private final DatabaseHelper db;
	private final int chapter;
	private final ArrayList<String> classes;
	private final String setName;
	private final boolean theorieMode;
	/**
	 * Not final, since setListener assigns it; while null, the counts are computed and then
	 * discarded.
	 */
	private Listener listener;

	public StatsLoader(DatabaseHelper db, int chapter, ArrayList<String> classes, String setName, boolean theorieMode) {
		this.db = db;
		this.chapter = chapter;
		this.classes = classes;
		this.setName = setName;
		this.theorieMode = theorieMode;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected QuestionStats doInBackground(Void... voids) {
		QuestionStats stats = new QuestionStats();
		stats.allCount = db.countFiltered(chapter, classes, setName, theorieMode);
		stats.answeredCount = db.countAnsweredFiltered(chapter, classes, setName, theorieMode);
		stats.correctLastCount = db.countCorrectLastFiltered(chapter, classes, setName, theorieMode);
		stats.wrongLastCount = db.countWrongLastFiltered(chapter, classes, setName, theorieMode);
		stats.difficultCount = db.countDifficultFiltered(chapter, classes, setName, theorieMode);
		// Must come after allCount and answeredCount are set. It is clamped at zero: 120 all and
		// 45 answered gives 75, while 120 and 130 gives 0 instead of -10.
		stats.unansweredCount = Math.max(0, stats.allCount - stats.answeredCount);
		stats.inputQuestionsCount = db.countInputQuestionsFiltered(chapter, classes, setName, theorieMode);
		stats.variationsCount = db.countVariationsFiltered(chapter, classes, setName, theorieMode);
		stats.withoutImageCount = db.countWithoutImageFiltered(chapter, classes, setName, theorieMode);
		stats.withImageCount = db.countWithImageFiltered(chapter, classes, setName, theorieMode);
		stats.videosCount = db.countVideosFiltered(chapter, classes, setName, theorieMode);
		stats.updatedCount = db.countUpdatedFiltered(chapter, classes, setName, theorieMode);
		return stats;
	}

	@Override
	protected void onPostExecute(QuestionStats stats) {
		// Runs on the main thread after doInBackground returns; with no listener nothing receives
		// the counts.
		if (listener != null) {
			listener.onStatsLoaded(stats);
		}
	}
}
