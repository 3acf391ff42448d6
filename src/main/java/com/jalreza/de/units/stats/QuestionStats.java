/*
 * Carries one count per learn-menu filter, which StatsLoader fills in, so a menu can read any
 * filter's number from one object by index.
 */
package com.jalreza.de.units.stats;

/**
 * Question counts of a chapter (or of all) for the chosen classes and test set.
 */
public class QuestionStats {
	public int allCount;
	public int answeredCount;
	public int correctLastCount;
	public int wrongLastCount;
	public int difficultCount;
	/**
	 * Not queried: StatsLoader derives it from allCount and answeredCount.
	 */
	public int unansweredCount;
	public int inputQuestionsCount;
	public int variationsCount;
	public int withoutImageCount;
	public int withImageCount;
	public int videosCount;
	public int updatedCount;

	/**
	 * @param filter index of a learn menu filter: 0 all, 1 answered, 2 right last time, 3 wrong last
	 *               time, 4 marked, 5 unanswered, 6 number input, 7 variations, 8 without image,
	 *               9 with image, 10 video, 11 updated
	 */
	public int getCount(int filter) {
		// Any index outside 1 to 11, including 0 and negatives, falls to the default and yields
		// allCount; for example, getCount(4) gives difficultCount and getCount(12) gives allCount.
		switch (filter) {
			case 1: return answeredCount;
			case 2: return correctLastCount;
			case 3: return wrongLastCount;
			case 4: return difficultCount;
			case 5: return unansweredCount;
			case 6: return inputQuestionsCount;
			case 7: return variationsCount;
			case 8: return withoutImageCount;
			case 9: return withImageCount;
			case 10: return videosCount;
			case 11: return updatedCount;
			default: return allCount;
		}
	}
}
