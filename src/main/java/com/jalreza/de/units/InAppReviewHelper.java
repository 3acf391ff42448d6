/*
 * Runs the callback at once on the caller's thread, so the calling screen continues straight away.
 */
package com.jalreza.de.units;

import android.app.Activity;

/**
 * The store's in-app review. Play's review service is not part of this build, so no review sheet
 * opens and the screen goes on at once.
 */
public final class InAppReviewHelper {
	private InAppReviewHelper() {
	}

	public static void requestReview(Activity activity, Runnable onDone) {
		onDone.run();
	}
}
