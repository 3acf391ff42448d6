/*
 * Keeps progress counters in the "learnStats" preferences through static methods that any screen
 * can call. An instance bound to an activity reads those counters to decide when to show the
 * rating dialog. checkTestMilestones and onQuestionShown each record that they asked before
 * showing the dialog, and a yes opens the store page.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalreza.de.R;

/**
 * Counts the learning progress (questions done and right, exams made) and asks the user to rate
 * the app when a milestone is reached: after some exams, or once half of the questions are done.
 * Each milestone asks once. State lives in the preferences "learnStats".
 */
public class RateReminder {
	private static final int[] TEST_MILESTONES = {3, 10, 25};

	private final Activity activity;

	public RateReminder(Activity activity) {
		this.activity = activity;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("learnStats", Context.MODE_PRIVATE);
	}

	private static void add(Context context, String key, int delta) {
		SharedPreferences prefs = prefs(context);
		// The counter never drops below zero: decrementing a questionsRight of 0 stores 0 again.
		prefs.edit().putInt(key, Math.max(0, prefs.getInt(key, 0) + delta)).apply();
	}

	public static void incrementQuestionsDone(Context context) {
		add(context, "questionsDone", 1);
	}

	public static void incrementQuestionsRight(Context context) {
		add(context, "questionsRight", 1);
	}

	public static void decrementQuestionsRight(Context context) {
		add(context, "questionsRight", -1);
	}

	public static void incrementTestsDone(Context context) {
		add(context, "testsDone", 1);
	}

	/**
	 * The setters overwrite the counters as given, without the floor at zero.
	 */
	public static void setQuestionsAll(Context context, int count) {
		prefs(context).edit().putInt("questionsAll", count).apply();
	}

	public static void setQuestionsDone(Context context, int count) {
		prefs(context).edit().putInt("questionsDone", count).apply();
	}

	public static void setQuestionsRight(Context context, int count) {
		prefs(context).edit().putInt("questionsRight", count).apply();
	}

	public static void setTestsDone(Context context, int count) {
		prefs(context).edit().putInt("testsDone", count).apply();
	}

	/**
	 * @return true when the exams made reached a milestone that has not asked yet
	 */
	public boolean isTestMilestoneDue() {
		int testsDone = prefs(activity).getInt("testsDone", 0);
		int asked = prefs(activity).getInt("testMilestoneAsked", 0);
		// With testsDone 12 and testMilestoneAsked 3, milestone 3 is passed over and milestone 10
		// makes this true.
		for (int milestone : TEST_MILESTONES) {
			if (testsDone >= milestone && asked < milestone) {
				return true;
			}
		}
		return false;
	}

	public void checkTestMilestones() {
		if (isTestMilestoneDue()) {
			// Stores the exam count itself, not the milestone. After 12 exams, both 3 and 10 count
			// as asked, so passing several milestones at once asks only once, and 25 is next.
			prefs(activity).edit().putInt("testMilestoneAsked", prefs(activity).getInt("testsDone", 0)).apply();
			askForRating();
		}
	}

	/**
	 * Asks once, when half of the questions are done.
	 */
	public void onQuestionShown() {
		SharedPreferences prefs = prefs(activity);
		int all = prefs.getInt("questionsAll", 0);
		// Needs a known total: with questionsAll 300, 150 questions done gives 300 ≥ 300 and asks.
		// While questionsAll is 0, this never asks.
		if (all > 0 && prefs.getInt("questionsDone", 0) * 2 >= all && !prefs.getBoolean("questionMilestoneAsked", false)) {
			// The flag is saved before the dialog, so the question is never asked again, whatever
			// the user answers.
			prefs.edit().putBoolean("questionMilestoneAsked", true).apply();
			askForRating();
		}
	}

	private void askForRating() {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.cRATE_APP)
				.setPositiveButton(R.string.yes, (dialog, which) -> openStorePage())
				.setNegativeButton(R.string.cLATER, null)
				.show();
	}

	private void openStorePage() {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity).setMessage(R.string.cBUY_NO_MARKET).setPositiveButton(R.string.cOK, null).show();
		}
	}
}
