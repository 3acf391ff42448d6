/*
 * Walks a copy of the handed-in questions in the background and, for each one, calls
 * recordRightAnswer or recordWrongAnswer on the DatabaseHelper passed to execute, by row id.
 */
package com.jalreza.de.units.test;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalreza.de.units.DatabaseHelper;
import com.jalreza.de.units.Question;

import java.util.ArrayList;

/**
 * Records the answers of a handed-in exam in the question statistics: each question counts as
 * answered right or wrong, unanswered ones as wrong.
 */
public class TestSaveTask extends AsyncTask<DatabaseHelper, Void, Void> {
	private final ArrayList<Question> questions;

	public TestSaveTask(Activity activity, ArrayList<Question> questions) {
		// Copies the list so later changes to the caller's list don't alter what is saved; the
		// Question objects themselves are shared.
		this.questions = new ArrayList<>(questions);
	}

	@Override
	protected Void doInBackground(DatabaseHelper... db) {
		for (Question question : questions) {
			if (question.isInputCorrect()) {
				// Only the first helper passed to execute is used, so execute needs at least one.
				db[0].recordRightAnswer(question.getRowId());
			} else {
				db[0].recordWrongAnswer(question.getRowId());
			}
		}
		return null;
	}
}
